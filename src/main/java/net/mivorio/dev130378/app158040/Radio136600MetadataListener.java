/*
 * Receives the media metadata for a track, fills the Radio136600 track-info fields with it (or
 * with blanks when none arrived), clears the pending track-info task, removes dialog 3, shows
 * dialog 2 and logs an analytics event.
 */
package net.mivorio.dev130378.app158040;

final class Radio136600MetadataListener implements MetadataListener {

	final Radio136600 radio;
	final AudioItem item;
	
	Radio136600MetadataListener(Radio136600 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        
		// The title and description always come from the AudioItem, and only artist, album and
		// year depend on the metadata.
		radio.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// The scroll position is reset so the dialog opens at the top.
		radio.trackInfoScrollY = 0;
		
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
