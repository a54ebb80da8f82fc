/*
 * Fills Radio6253's track-info fields for one audio item from the metadata it receives. It then
 * closes dialog 3, clears infoTask and pendingTrack, shows dialog 2 and logs the event.
 */
package net.mivorio.dev130378.app158040;

final class Radio6253MetadataListener implements net.mivorio.dev130378.app158040.MetadataListener {
    final Radio6253 radio;
    final AudioItem item;

    Radio6253MetadataListener(Radio6253 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.infoTask = null;

        radio.trackInfoTitle = item.title;

        // When metadata is null, artist, album and year are blanked so values from an earlier
        // track are not shown.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // The Shoutcast field is always empty on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
