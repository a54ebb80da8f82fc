/*
 * Shows track info for an item using only its own title and description. It closes dialog 3,
 * resets and prepares the track-info fields, blanks artist, album, year and Shoutcast, shows
 * dialog 2 and logs an analytics event.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio71088 radio;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio71088 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio71088.clearTrackInfo(radio);
        Radio71088.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio71088.bindTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
