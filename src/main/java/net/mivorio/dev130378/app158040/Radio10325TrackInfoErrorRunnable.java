/*
 * Fallback that shows track info without metadata. It removes dialog 3 and clears the pending task
 * and item, takes title and description from the item, sets the other fields to empty, and shows
 * dialog 2. It logs an analytics label distinct from the metadata path.
 */
package net.mivorio.dev130378.app158040;

final class Radio10325TrackInfoErrorRunnable implements Runnable {
    final Radio10325 radio;
    final AudioItem item;

    Radio10325TrackInfoErrorRunnable(Radio10325 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        return;
    }
}
