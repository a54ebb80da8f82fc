package net.mivorio.dev130378.app158040;

/**
 * Shows the track info dialog without metadata after an error.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Radio71092    radio;
    final AudioItem         item;
    
    TrackInfoErrorRunnable(Radio71092 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        // The dialog is prepared before the fields are set here; updateTrackInfoViews then pushes
        // the values into the views.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
