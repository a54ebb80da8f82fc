/*
 * Fills the Radio74161 track info fields from the item's title and description plus the artist,
 * album and year of the received metadata. It then removes dialog 3, shows dialog 2 and logs an
 * analytics event. Null metadata leaves artist, album and year blank instead of failing.
 */
package net.mivorio.dev130378.app158040;

final class Radio74161MetadataListener implements MetadataListener {
    final Radio74161 radio;
    final AudioItem item;

    Radio74161MetadataListener(Radio74161 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata id3) {
        radio.removeDialog(3);

        // Clearing the task and the pending item marks the lookup as finished, and the scroll
        // position is reset for the new dialog content.
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (id3 != null) {
            radio.trackInfoArtist = id3.artist;
            radio.trackInfoAlbum = id3.album;
            radio.trackInfoYear = id3.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
