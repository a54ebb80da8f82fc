package net.mivorio.dev130378.app158040;

final class Radio71091$17 implements java.lang.Runnable {
	final Radio71091 radio;
	final AudioItem item;
	
	Radio71091$17(Radio71091 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio71091.resetTrackInfo(radio);
		// This path runs when the metadata could not be read. It shows only the item's own title
		// and description.
		Radio71091.dismissTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio71091.updateTrackInfoFields(radio);
    	radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info"
				, "Error (AssetFileDescriptor)");
	}
}
