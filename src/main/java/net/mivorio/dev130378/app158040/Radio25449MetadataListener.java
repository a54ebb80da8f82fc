/*
 * Handles metadata that arrives for one AudioItem. It closes dialog 3, fills the Radio25449
 * track-info fields from the item and the metadata, and opens dialog 2.
 */
package net.mivorio.dev130378.app158040;

final class Radio25449MetadataListener implements MetadataListener {
	final Radio25449 radio;
	final AudioItem item;

	Radio25449MetadataListener(Radio25449 paramRadio, AudioItem paramAudioItem) {

		radio = paramRadio;
		item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year empty, so the dialog shows only the item's
		// title and description.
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
		// Clearing the task and pending track before showing the dialog marks the track-info
		// request as finished.
		radio.pendingTrack = null;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
