package net.mivorio.dev130378.app158040;

final class Radio7726$16
    implements MetadataListener
{

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        // Dialog 3 is closed before dialog 2 is shown with the new fields.
        radio.removeDialog(3);
        // Clearing first means fields this method does not set cannot show values from an earlier
        // track.
        Radio7726.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        if (trackmetadata != null)
        {
            radio.trackInfoArtist = trackmetadata.artist;
            radio.trackInfoAlbum = trackmetadata.album;
            radio.trackInfoYear = trackmetadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio7726.refreshTrackInfoViews(radio);
        // The flag is set before updateTrackInfoState, so that call sees the dialog as showing.
        radio.showingTrackInfo = true;
        Radio7726.updateTrackInfoState(radio);
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio7726$16(Radio7726 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio7726 radio;
    final AudioItem item;
}
