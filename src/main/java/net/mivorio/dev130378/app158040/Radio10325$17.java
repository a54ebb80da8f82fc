package net.mivorio.dev130378.app158040;

final class Radio10325$17 implements Runnable {
    final Radio10325 radio;
    final AudioItem item;

    Radio10325$17(Radio10325 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fallback when metadata cannot be read: only the item's title and description are shown, and
     * the other fields are blanked.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio10325.access$5000(this.radio);
        // Same dialog sequence as the metadata path, but this call comes before the fields are
        // filled rather than after.
        Radio10325.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio10325.access$4700(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        return;
    }
}
