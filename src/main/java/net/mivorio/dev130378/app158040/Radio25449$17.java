package net.mivorio.dev130378.app158040;

/**
 * Fallback that shows track info with only the item's title and description, used on the
 * AssetFileDescriptor error path.
 */
final class Radio25449$17 implements Runnable {

    final Radio25449 radio;
    final AudioItem item;

    Radio25449$17(Radio25449 paramRadio, AudioItem paramAudioItem)
    {
        radio = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio25449.access$5000(radio);
        Radio25449.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // The other fields are cleared so that no stale values from an earlier track are shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio25449.access$4700(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
