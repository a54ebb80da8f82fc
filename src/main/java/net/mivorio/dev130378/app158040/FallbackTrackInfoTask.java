package net.mivorio.dev130378.app158040;

/**
 * Used when track info cannot be read. It shows the dialog with only the item's title and
 * description.
 */
final class FallbackTrackInfoTask
    implements Runnable
{
    final Radio136597 radio;
    final AudioItem item;

    FallbackTrackInfoTask(Radio136597 radio1, AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the fields are set and dialog 2 is shown.
        radio.removeDialog(3);
        Radio136597.access$5000(radio);
        Radio136597.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio136597.access$4700(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
