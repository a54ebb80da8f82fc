package net.mivorio.dev130378.app158040;

/**
 * Fills the track info fields from the metadata for one AudioItem and then shows dialog 2.
 */
final class Radio25449$16 implements MetadataListener {
	final Radio25449 radio;
	final AudioItem item;

	Radio25449$16(Radio25449 paramRadio, AudioItem paramAudioItem) {

		radio = paramRadio;
		item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		Radio25449.access$5000(radio);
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
		Radio25449.access$4700(radio);
		radio.showingTrackInfo = true;
		Radio25449.access$5200(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
