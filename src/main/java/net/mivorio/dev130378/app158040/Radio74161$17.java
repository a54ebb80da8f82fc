package net.mivorio.dev130378.app158040;

/**
 * Fallback when the asset's metadata cannot be read: only the item's own title and description are
 * shown.
 */
final class Radio74161$17 implements Runnable {
    final Radio74161 radio;
    final AudioItem item;

    Radio74161$17(Radio74161 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Radio74161.clearTrackInfo(radio);
        Radio74161.refreshTrackInfoPanel(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio74161.updateTrackInfoViews(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
