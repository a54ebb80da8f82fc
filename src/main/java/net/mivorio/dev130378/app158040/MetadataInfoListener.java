package net.mivorio.dev130378.app158040;

final class MetadataInfoListener implements MetadataListener
{
    final Radio136597 radio;
    final AudioItem item;

    MetadataInfoListener(Radio136597 radio1, AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is dismissed before the track info is filled in and dialog 2 is shown.
        radio.removeDialog(3);
        Radio136597.access$5000(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata gives empty strings rather than nulls, so the display fields are always
        // set.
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
        // Shoutcast info is always cleared because this path uses media metadata only.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio136597.access$4700(radio);
        radio.showingTrackInfo = true;
        Radio136597.access$5200(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
