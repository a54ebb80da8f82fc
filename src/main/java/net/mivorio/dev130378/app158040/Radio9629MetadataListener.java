/*
 * Receives metadata for one audio item and fills the activity's track-info fields from the item
 * and the metadata. It then resets the dialog's scroll, clears the pending task and item, and
 * shows dialog 2 after removing dialog 3, logging an analytics event.
 */
package net.mivorio.dev130378.app158040;

final class Radio9629MetadataListener implements MetadataListener {
	final Radio9629 radioActivity;
	final AudioItem audioItem;
	Radio9629MetadataListener(Radio9629 radio, AudioItem item) {
		radioActivity = radio;
		audioItem = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		radioActivity.removeDialog(3);
		radioActivity.trackInfoTask = null;
		radioActivity.trackInfoTitle = audioItem.title;
		// When there is no metadata, artist, album and year are blank rather than left over from
		// an earlier track.
		if (trackMetadata != null) {
			radioActivity.trackInfoArtist = trackMetadata.artist;
			radioActivity.trackInfoAlbum = trackMetadata.album;
			radioActivity.trackInfoYear  = trackMetadata.year;
		} else {
			radioActivity.trackInfoArtist = "";
			radioActivity.trackInfoAlbum  = "";
			radioActivity.trackInfoYear   = "";			
		}
		radioActivity.trackInfoShoutcast = "";
		radioActivity.trackInfoDescription = audioItem.description;
		// The dialog opens scrolled to its top.
		radioActivity.trackInfoScrollY = 0;
		radioActivity.showingTrackInfo = true;
		radioActivity.trackInfoItem = null;
		radioActivity.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
