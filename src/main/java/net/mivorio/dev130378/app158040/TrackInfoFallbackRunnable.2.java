/*
 * Fallback for when track info cannot be read. It replaces dialog 3 with dialog 2 showing only the
 * audio item's title and description, and logs an analytics event.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoFallbackRunnable implements Runnable {
	
	final Radio90133 radio;
	final AudioItem item;

	TrackInfoFallbackRunnable(final Radio90133 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
    
    //--------------------------------------------------------------
    // Runnable methods
    //--------------------------------------------------------------

	@Override
	public final void run() {
	    radio.removeDialog(3);
	    Radio90133.resetTrackInfo(radio);
	    Radio90133.updateTrackInfoDialog(radio);
	    // These fields are assigned after resetTrackInfo, so they override the reset values.
	    // Artist, album, year and the shoutcast field are left blank.
	    radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    Radio90133.refreshTrackInfoViews(radio);
	    radio.showingTrackInfo = true;
	    radio.showDialog(2);
	    Analytics.b("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
