package net.mivorio.dev130378.app158040;

final class Radio5358$16 implements MetadataListener
{
    final Radio5358 radio;
    final AudioItem item;

    Radio5358$16(Radio5358 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        radio.removeDialog(3);
        Radio5358.access$5000(radio);
        radio.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are cleared so values from an earlier track are
        // not shown.
        if(trackmetadata != null)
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
        // Shoutcast info is cleared because these details come from the media's own metadata.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio5358.access$4700(radio);
        radio.showingTrackInfo = true;
        Radio5358.access$5200(radio);
        // Fields are filled and showingTrackInfo is set before the dialog opens, so it is built
        // from this track's values.
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
