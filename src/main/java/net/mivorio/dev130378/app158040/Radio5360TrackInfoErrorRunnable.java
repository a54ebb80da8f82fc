/*
 * Shows the track-info dialog for one item after a lookup fails, using only the item's title and
 * description and leaving the other fields blank, then logs the event.
 */
package net.mivorio.dev130378.app158040;

final class Radio5360TrackInfoErrorRunnable implements Runnable {

    final Radio5360 radio;

    final AudioItem item;

    Radio5360TrackInfoErrorRunnable(Radio5360 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // Runnable

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // The scroll position is reset, so the dialog opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);

        // Its label differs from the metadata path, so the two outcomes can be told apart in
        // analytics.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
