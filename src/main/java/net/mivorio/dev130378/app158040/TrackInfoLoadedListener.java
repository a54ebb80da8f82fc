package net.mivorio.dev130378.app158040;

final class TrackInfoLoadedListener implements net.mivorio.dev130378.app158040.MetadataListener {
    final Radio6253 radio;
    final AudioItem item;

    TrackInfoLoadedListener(Radio6253 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Closes dialog 3 before dialog 2 opens with the new track info.
        radio.removeDialog(3);
        radio.clearTrackInfo();

        radio.trackInfoTitle = item.title;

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
        radio.updateNowPlayingUi();
        // The flag is set before updateList so the list is rebuilt in track-info mode.
        radio.showingTrackInfo = true;
        radio.updateList();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
