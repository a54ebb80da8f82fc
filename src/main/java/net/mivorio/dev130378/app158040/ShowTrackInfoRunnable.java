/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and Shoutcast cleared. It first removes dialog 3 and clears the pending load, then logs an
 * AssetFileDescriptor analytics event.
 */
package net.mivorio.dev130378.app158040;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio136595 radio;
	final AudioItem item;
	ShowTrackInfoRunnable(Radio136595 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio136595.clearPendingLoad(radio);
		Radio136595.refreshTrackInfoView(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum  = "";
		radio.trackInfoYear   = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio136595.prepareTrackInfo(radio);
		// showingTrackInfo is set before showDialog(2), so the flag is already true while the
		// dialog is being created.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
