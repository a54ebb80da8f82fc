package net.mivorio.dev130378.app158040;

/**
 * Shows the track-info dialog with only the item's title and description, clearing the other
 * fields.
 */
final class Radio7724$17 implements Runnable {
    final Radio7724 radio;
    final AudioItem item;

    Radio7724$17(Radio7724 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        Radio7724.access$5000(radio);

        // Here this call runs before the fields are set, while the metadata listener calls it
        // after them.
        Radio7724.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoGenre = "";
        radio.trackInfoNotes = "";

        radio.trackInfoDescription = item.description;

        Radio7724.access$4700(radio);
        radio.trackInfoShown = true;
        radio.showDialog(2);

        Analytics.trackEvent( "Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
