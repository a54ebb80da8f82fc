package net.mivorio.dev130378.app158040;

/**
 * Fills the track-info dialog from the item and its metadata, then shows it.
 */
final class Radio7724$16 implements MetadataListener {
    final net.mivorio.dev130378.app158040.Radio7724 radio;
    final AudioItem item;

    Radio7724$16(net.mivorio.dev130378.app158040.Radio7724 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(net.mivorio.dev130378.app158040.TrackMetadata metadata)
    {
        // Dialog 3 is taken down before dialog 2 is shown, so the two never appear together.
        radio.removeDialog(3);

        Radio7724.access$5000(radio);
        radio.trackInfoTitle = item.title;

        if( metadata != null ){
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoGenre = metadata.genre;
        }
        else{
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoGenre = "";
        }
        radio.trackInfoNotes = "";

        radio.trackInfoDescription = item.description;

        Radio7724.access$4700(radio);
        radio.trackInfoShown = true;
        Radio7724.access$5200(radio);
        radio.showDialog(2);

        Analytics.trackEvent( "Radio", "Show Track Info", "MediaMetadata");
    }
}
