package net.mivorio.dev130378.app158040;

final class Radio71091$16 implements net.mivorio.dev130378.app158040.MetadataListener {
	final Radio71091 radio;
	final AudioItem item;

	Radio71091$16(Radio71091 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata md) {
		// Dialog 3 is removed before the track info dialog 2 is shown.
		radio.removeDialog(3);
		// Fields are cleared first so values left from the previous track do not show through.
		Radio71091.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if (md != null) {
			radio.trackInfoArtist = md.artist;
			radio.trackInfoAlbum = md.album;
			radio.trackInfoYear = md.year;
		} else {
			// Without metadata, empty strings are used instead of null so the fields display
			// blank.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio71091.updateTrackInfoFields(radio);
    	radio.showingTrackInfo = true;
		// The old track info dialog is dismissed before showDialog(2) so it shows the newly set
		// fields.
		Radio71091.dismissTrackInfoDialog(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info"
				, "MediaMetadata");
	}
}
