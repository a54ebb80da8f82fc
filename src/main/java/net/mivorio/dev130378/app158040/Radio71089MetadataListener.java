/*
 * Receives track metadata for one audio item and copies it, with the item's own title and
 * description, into the owner's track-info fields, then swaps dialog 3 for dialog 2 and logs an
 * analytics event.
 */
package net.mivorio.dev130378.app158040;

final class Radio71089MetadataListener implements MetadataListener {

    final Radio71089 owner;
    final AudioItem item;

    Radio71089MetadataListener(Radio71089 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);

        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;

        // A null metadata result blanks artist, album and year rather than leaving values from an
        // earlier track.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.trackInfoItem = null;

        owner.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
