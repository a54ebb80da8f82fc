package net.mivorio.dev130378.app158040;

/**
 * Fallback when track info cannot be read: shows the dialog with only the item title and
 * description.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Radio136600 radio;
	final AudioItem item;
	
	TrackInfoErrorRunnable(Radio136600 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
        Radio136600.clearPendingTrackInfo(radio);
        // Unlike the metadata path, this prepares the dialog before setting the fields, then
        // refreshes the views afterwards.
        Radio136600.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio136600.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
