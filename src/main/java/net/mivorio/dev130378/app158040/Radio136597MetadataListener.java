/*
 * Receives track metadata for one AudioItem and fills Radio136597's track-info fields from it,
 * using the item's own title and description, then removes dialog 3, shows dialog 2 and logs an
 * analytics event.
 */
package net.mivorio.dev130378.app158040;

final class Radio136597MetadataListener implements MetadataListener
{
    final Radio136597 radio;
    final AudioItem item;

    Radio136597MetadataListener(Radio136597 radio1, AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        radio.removeDialog(3);
        radio.infoLoadTask = null;
        radio.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are set to empty strings, so values left from
        // an earlier track are not shown.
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
