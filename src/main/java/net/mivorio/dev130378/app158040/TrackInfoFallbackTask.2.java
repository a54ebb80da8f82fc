package net.mivorio.dev130378.app158040;

final class TrackInfoFallbackTask implements Runnable {

    final Radio5360 radio;

    final AudioItem item;

    TrackInfoFallbackTask(Radio5360 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // Runnable

    @Override
    public final void run() {
        // Fallback when file metadata can't be read: shows only the item's title and description,
        // with the other fields empty.
        radio.removeDialog(3);
        Radio5360.releaseMetadataRetriever(radio);
        Radio5360.showNotification(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio5360.removeExtraTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
