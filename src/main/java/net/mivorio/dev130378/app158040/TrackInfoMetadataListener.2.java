/*
 * Metadata callback that removes dialog 3, clears the pending load and fills the radio's
 * track-info fields from the item and the received metadata. It then refreshes the view, shows
 * dialog 2 and logs a MediaMetadata event.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoMetadataListener implements MetadataListener {
	final Radio136595 radio;
	final AudioItem item;
	TrackInfoMetadataListener(Radio136595 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata){
		radio.removeDialog(3);
		Radio136595.clearPendingLoad(radio);
		radio.trackInfoTitle = item.title;
		// Null metadata clears artist, album and year to empty strings, so values from an earlier
		// track are not shown.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum  = metadata.album;
			radio.trackInfoYear   = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum  = "";
			radio.trackInfoYear   = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio136595.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio136595.refreshTrackInfoView(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
