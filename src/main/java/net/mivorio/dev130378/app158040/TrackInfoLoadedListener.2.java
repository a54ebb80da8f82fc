/*
 * Metadata callback that fills the radio's track fields from the loaded metadata and the audio
 * item, updates the views, then shows dialog 2 and logs the event.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoLoadedListener implements MetadataListener {

    final Radio83857 radio;
    final AudioItem item;

    TrackInfoLoadedListener(Radio83857 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackInfo) {
        radio.removeDialog(3);
        Radio83857.resetTrackInfo(radio);
        radio.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre left blank.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackGenre = trackInfo.genre;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackGenre = "";
        }
        radio.trackComment = "";
        radio.trackDescription = item.description;
        Radio83857.updateTrackInfoViews(radio);
        radio.hasTrackInfo = true;
        // Prepared only after the fields and views are filled, the reverse of the error runnable's
        // order.
        Radio83857.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
