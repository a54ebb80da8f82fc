/*
 * Sets the same radio track-info fields as the metadata listener's null-metadata case, also clears
 * the pending task and item, and logs its event under a different label.
 */
package net.mivorio.dev130378.app158040;

/**
 * Shows the track info dialog without metadata after an error.
 */
final class Radio71092TrackInfoErrorRunnable implements Runnable
{
    final Radio71092    radio;
    final AudioItem         item;
    
    Radio71092TrackInfoErrorRunnable(Radio71092 radio, AudioItem item)
    {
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
        // Artist, album and year are always blank here, because no metadata is available.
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
