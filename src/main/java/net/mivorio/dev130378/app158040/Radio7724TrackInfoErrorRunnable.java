/*
 * Shows the track-info dialog with only the item's title and description when track info could not
 * be read: it removes dialog 3, clears the task and item references, blanks the artist, album,
 * year and shoutcast fields, then logs an error analytics event.
 */
package net.mivorio.dev130378.app158040;

final class Radio7724TrackInfoErrorRunnable implements Runnable {
    final Radio7724 radio;
    final AudioItem item;

    Radio7724TrackInfoErrorRunnable(Radio7724 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.trackInfoTask = null;

        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        // Resets the scroll position so the dialog opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.logEvent( "Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
