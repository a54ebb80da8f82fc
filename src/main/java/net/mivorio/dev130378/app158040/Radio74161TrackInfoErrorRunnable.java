/*
 * Shows the track info dialog for an item whose details could not be read, using only the item's
 * title and description and leaving artist, album, year and Shoutcast blank. It clears the pending
 * task and item, resets scrolling, replaces dialog 3 with dialog 2 and logs the error case.
 */
package net.mivorio.dev130378.app158040;

final class Radio74161TrackInfoErrorRunnable implements Runnable {
    final Radio74161 radio;
    final AudioItem item;

    Radio74161TrackInfoErrorRunnable(Radio74161 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
