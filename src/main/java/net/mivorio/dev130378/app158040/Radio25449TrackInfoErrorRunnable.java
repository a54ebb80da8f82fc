/*
 * Fallback for when track info could not be read for an item. It closes dialog 3, ends the pending
 * request and opens dialog 2 with only the item's title and description.
 */
package net.mivorio.dev130378.app158040;

final class Radio25449TrackInfoErrorRunnable implements Runnable {

    final Radio25449 radio;
    final AudioItem item;

    Radio25449TrackInfoErrorRunnable(Radio25449 paramRadio, AudioItem paramAudioItem)
    {
        radio = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // Artist, album, year and stream details are blanked because nothing was read. The
        // analytics label marks this error path.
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
