/*
 * Receives metadata for an audio item and shows it in dialog 2 in place of dialog 3. The title and
 * description always come from the item, while artist, album and year come from the metadata. The
 * shoutcast field is always cleared, the views are refreshed before the dialog opens, and an
 * analytics event records the source.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoMetadataListener
	implements MetadataListener {

	final Radio90133 radio;
	final AudioItem item;

	TrackInfoMetadataListener(final Radio90133 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	//--------------------------------------------------------------
	// MetadataListener methods
	//--------------------------------------------------------------

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
	    radio.removeDialog(3);
	    Radio90133.resetTrackInfo(radio);
	    radio.trackInfoTitle = item.title;
	    // Null metadata gives empty strings rather than nulls for artist, album and year.
	    if (metadata == null) {
		    radio.trackInfoArtist = "";
		    radio.trackInfoAlbum = "";
		    radio.trackInfoYear = "";
	    } else {
		    radio.trackInfoArtist = metadata.artist;
		    radio.trackInfoAlbum = metadata.album;
		    radio.trackInfoYear = metadata.year;
	    }
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    Radio90133.refreshTrackInfoViews(radio);
	    radio.showingTrackInfo = true;
	    Radio90133.updateTrackInfoDialog(radio);
	    radio.showDialog(2);
	    Analytics.b("Radio", "Show Track Info", "MediaMetadata");
	}
}
