/*
 * Runnable that shows track info built from the audio item alone: it removes dialog 3, blanks
 * artist, album, genre and comment, copies the item's title and description, then shows dialog 2.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio83857 radio;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio83857 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio83857.resetTrackInfo(radio);
        // Prepared before the fields are set here, whereas the metadata listener prepares the
        // dialog only after filling them.
        Radio83857.prepareTrackInfoDialog(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackGenre = "";
        radio.trackComment = "";
        radio.trackDescription = item.description;
        Radio83857.updateTrackInfoViews(radio);
        radio.hasTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
