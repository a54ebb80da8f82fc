/*
 * Metadata callback for one AudioItem that fills the Radio83831 track-info fields and then shows
 * dialog 2 in place of dialog 3. The title and description always come from the item itself, while
 * artist, album and year come from the metadata; the scroll position is reset to the top.
 */
package net.mivorio.dev130378.app158040;

final class Radio83831MetadataListener implements MetadataListener {
	final Radio83831 radio;
	final AudioItem item;

	Radio83831MetadataListener(Radio83831 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			// With no metadata these fields are set to empty strings, so values from a track shown
			// earlier do not carry over.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
