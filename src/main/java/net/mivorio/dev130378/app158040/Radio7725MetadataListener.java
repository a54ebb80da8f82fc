/*
 * Copies an AudioItem's title and description, plus any received metadata, into the Radio7725
 * track-info fields, then removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package net.mivorio.dev130378.app158040;

// Receives track metadata and shows the track info dialog
final class Radio7725MetadataListener implements MetadataListener {
	final Radio7725 radio;
	final AudioItem item;

	Radio7725MetadataListener(final Radio7725 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		// Removing dialog 3 and clearing infoTask come first, so no pending request stays
		// attached.
		radio.removeDialog(3);
		radio.infoTask = null;
		// Show track info
		radio.trackInfoTitle = item.title;
		// Null metadata blanks the fields, so values left from an earlier track are not shown.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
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
