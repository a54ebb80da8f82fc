/*
 * Handles read track metadata for one item. It closes dialog 3 and syncs the UI, then fills the
 * owner's track info fields, taking the title and description from the item and artist, album and
 * year from the metadata. It then refreshes the list, saves the position, opens dialog 2 and logs
 * an analytics event.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoMetadataListener implements MetadataListener {



    final Radio74160 owner;
    final AudioItem item;

    TrackInfoMetadataListener(Radio74160 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

	@Override
	public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.syncPlaybackUi();
        owner.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year left blank.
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
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.savePosition();
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
