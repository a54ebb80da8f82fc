/*
 * Handles the metadata lookup result for one audio item: it closes dialog 3, clears the pending
 * lookup, fills the owner's track-info fields and opens dialog 2. Title and description always
 * come from the item, while artist, album and year are blanked when no metadata came back.
 */
package net.mivorio.dev130378.app158040;

final class Radio117430MetadataListener implements MetadataListener {
	final Radio117430 owner;
	final AudioItem val$item;

	Radio117430MetadataListener(Radio117430 radio117430X, AudioItem audioitem) {
		owner = radio117430X;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		owner.removeDialog(3);
		owner.trackInfoTaskRef = null;
		owner.trackInfoTitle = val$item.title;
        if (trackmetadata != null) {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
