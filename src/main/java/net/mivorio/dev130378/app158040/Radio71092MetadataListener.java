/*
 * Metadata callback bound to one Radio71092 and one audio item. It closes dialog 3 and drops the
 * finished task reference. It then fills the radio's track-info fields from the item and the
 * metadata, resets the scroll position, opens dialog 2 and logs an analytics event.
 */
package net.mivorio.dev130378.app158040;

/**
 * Handles success getting metadata for the given audio item. 
 */
final class Radio71092MetadataListener implements MetadataListener
{
    final Radio71092    radio;
    final AudioItem     item;
    
    Radio71092MetadataListener(Radio71092 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // Null metadata blanks the artist, album and year, so values from an earlier track are not
        // shown.
        if (metadata != null)
        {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else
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
