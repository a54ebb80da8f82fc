/*
 * Receives metadata for one AudioItem and fills the Radio7726 track-info fields from the metadata
 * and the item. It then clears the finished task, replaces dialog 3 with dialog 2 and logs an
 * analytics event.
 */
package net.mivorio.dev130378.app158040;

final class Radio7726MetadataListener
    implements MetadataListener
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        radio.removeDialog(3);
        // The finished task is dropped first.
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings rather than keeping
        // values from an earlier track.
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
        // The flag is set before the pending item is cleared.
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio7726MetadataListener(Radio7726 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio7726 radio;
    final AudioItem item;
}
