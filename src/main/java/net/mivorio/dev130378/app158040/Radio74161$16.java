package net.mivorio.dev130378.app158040;

final class Radio74161$16 implements MetadataListener {
    final Radio74161 radio;
    final AudioItem item;

    Radio74161$16(Radio74161 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata id3) {
        // Dialog 3 is closed before track info dialog 2 is filled in and shown.
        radio.removeDialog(3);

        Radio74161.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // Without ID3 data the artist, album and year fields are blanked instead of keeping values
        // from an earlier track.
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

        Radio74161.updateTrackInfoViews(radio);

        radio.showingTrackInfo = true;
        Radio74161.refreshTrackInfoPanel(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
