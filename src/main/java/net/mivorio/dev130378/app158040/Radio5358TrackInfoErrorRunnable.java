/*
 * Opens the track-info dialog on radio using only the item's title and description. It removes
 * dialog 3, clears the pending task and item, blanks artist, album, year and shoutcast, and shows
 * dialog 2, like the metadata listener's null-metadata case but logged under a different analytics
 * label.
 */
package net.mivorio.dev130378.app158040;

final class Radio5358TrackInfoErrorRunnable implements Runnable
{
    final Radio5358 radio;
    final AudioItem item;

    Radio5358TrackInfoErrorRunnable(Radio5358 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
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
