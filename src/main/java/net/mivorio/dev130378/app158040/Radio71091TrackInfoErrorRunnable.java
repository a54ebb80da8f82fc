/*
 * Replaces the waiting dialog (id 3) with the track info dialog (id 2), filled only from the
 * item's title and description.
 */
package net.mivorio.dev130378.app158040;

final class Radio71091TrackInfoErrorRunnable implements java.lang.Runnable {
	final Radio71091 radio;
	final AudioItem item;
	
	Radio71091TrackInfoErrorRunnable(Radio71091 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so no values from an earlier track remain
		// in the dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
    	radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info"
				, "Error (AssetFileDescriptor)");
	}
}
