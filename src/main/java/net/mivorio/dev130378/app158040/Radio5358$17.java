package net.mivorio.dev130378.app158040;

final class Radio5358$17 implements Runnable
{
    final Radio5358 radio;
    final AudioItem item;

    Radio5358$17(Radio5358 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio5358.access$5000(radio);
        Radio5358.access$5200(radio);
        // Shows only what the item itself holds, title and description, because track details
        // could not be read from the file.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio5358.access$4700(radio);
        // The flag is set before showDialog so the dialog sees it is showing track info.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
