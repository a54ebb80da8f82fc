package net.mivorio.dev130378.app158040;

/**
 * Fallback used when the track's metadata could not be read. It shows dialog 2 with only the
 * item's own title and description.
 */
final class Radio6253TrackInfoErrorRunnable implements Runnable {
    final Radio6253 radio;
    final AudioItem item;

    Radio6253TrackInfoErrorRunnable(Radio6253 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The task is dropped first so nothing refers to the finished lookup.
        radio.infoTask = null;
        // Here the pending track is cleared before the fields are set, unlike the metadata path,
        // which clears it after setting them.
        radio.pendingTrack = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        // Shoutcast, artist, album and year are blanked so values from an earlier track do not
        // show.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // Logged with its own label to separate it from the MediaMetadata path.
        Analytics.logEvent("Radio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
