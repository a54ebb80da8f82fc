package net.mivorio.dev130378.app158040;

/**
 * Fallback used when the track's metadata could not be read. It shows dialog 2 with only the
 * item's own title and description.
 */
final class TrackInfoErrorTask implements Runnable {
    final Radio6253 radio;
    final AudioItem item;

    TrackInfoErrorTask(Radio6253 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Here the list is refreshed before showingTrackInfo is set, unlike the metadata path,
        // which sets the flag first.
        radio.updateList();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateNowPlayingUi();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
