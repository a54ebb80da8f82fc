/*
 * Receives track metadata for one AudioItem and copies it into the track-info fields of
 * Radio83832, then closes dialog 3, clears the pending track state and shows dialog 2. The item
 * supplies the title and description, and the metadata supplies the artist, album and year.
 */
package net.mivorio.dev130378.app158040;

	final class Radio83832MetadataListener implements MetadataListener {
		final Radio83832 radio;
		final AudioItem item;
		Radio83832MetadataListener(Radio83832 radio, AudioItem item){this.radio = radio; this.item = item;}
		
		@Override
		public final void onMetadata(TrackMetadata metadata){
			radio.removeDialog(3);
			radio.pendingTrackTask = null;
			radio.trackInfoTitle = item.title;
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
			radio.pendingTrackItem = null;
			radio.showDialog(2);
			Analytics.logEvent("Radio", "Show Track Info",
					"MediaMetadata");
		}
	}
