package net.mivorio.dev130378.app158040;

final class Radio7726$17
    implements Runnable
{

    Radio7726$17(Radio7726 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio7726.clearTrackInfo(radio);
        // updateTrackInfoState runs here before showingTrackInfo is set to true, in a different
        // order from the metadata path.
        Radio7726.updateTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio7726.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio7726 radio;
    final AudioItem item;
}
