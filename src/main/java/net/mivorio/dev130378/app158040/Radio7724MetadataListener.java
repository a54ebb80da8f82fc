/*
 * Shows the track-info dialog for one AudioItem once its metadata arrives: it removes dialog 3,
 * fills the track-info fields on Radio7724 from the item and the metadata, shows dialog 2, and
 * logs an analytics event.
 */
package net.mivorio.dev130378.app158040;

final class Radio7724MetadataListener implements MetadataListener {
    final net.mivorio.dev130378.app158040.Radio7724 radio;
    final AudioItem item;

    Radio7724MetadataListener(net.mivorio.dev130378.app158040.Radio7724 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(net.mivorio.dev130378.app158040.TrackMetadata metadata)
    {
        radio.removeDialog(3);

        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;

        // With null metadata, artist, album and year become empty strings, so the dialog still
        // opens with the item's title and description.
        if( metadata != null ){
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else{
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

        Analytics.logEvent( "Radio", "Show Track Info", "MediaMetadata");
    }
}
