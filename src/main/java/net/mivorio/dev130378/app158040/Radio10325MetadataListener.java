/*
 * Fills the Radio10325 track-info fields for one AudioItem when metadata arrives. It removes
 * dialog 3, clears trackInfoTask and pendingTrackItem, and then shows dialog 2. Title and
 * description always come from the item.
 */
package net.mivorio.dev130378.app158040;

final class Radio10325MetadataListener implements MetadataListener {
    final Radio10325 radio;
    final AudioItem item;

    Radio10325MetadataListener(Radio10325 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;

        this.radio.trackInfoTitle = this.item.title;
        // Null metadata leaves artist, album and year as empty strings, not null.
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The scroll position is reset for each newly shown track.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackItem = null;
        this.radio.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
        return;
    }
}
