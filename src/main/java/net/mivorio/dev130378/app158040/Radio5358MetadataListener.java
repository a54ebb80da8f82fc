/*
 * Receives the metadata result for one audio item and opens the track-info dialog on radio: it
 * removes dialog 3, clears the pending task and item, fills the trackInfo fields from the item and
 * the metadata, resets the scroll, and shows dialog 2.
 */
package net.mivorio.dev130378.app158040;

final class Radio5358MetadataListener implements MetadataListener
{
    final Radio5358 radio;
    final AudioItem item;

    Radio5358MetadataListener(Radio5358 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and only the
        // item's title and description.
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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
