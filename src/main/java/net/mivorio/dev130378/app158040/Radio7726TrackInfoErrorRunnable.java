package net.mivorio.dev130378.app158040;

/**
 * Runs for one item when its tags cannot be read. Dialog 2 then shows only its title and
 * description.
 */
final class Radio7726TrackInfoErrorRunnable
    implements Runnable
{

    Radio7726TrackInfoErrorRunnable(Radio7726 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 opens.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // The pending item is cleared here before showingTrackInfo is set to true, in a different
        // order from the metadata path.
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
        // Logged under its own label, apart from the MediaMetadata path.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio7726 radio;
    final AudioItem item;
}
