/*
 * Fallback used when no track info could be read: fills the Radio136600 track-info fields from the
 * AudioItem's title and description only, with the other fields blank, then removes dialog 3,
 * shows dialog 2 and logs the error case.
 */
package net.mivorio.dev130378.app158040;

final class Radio136600TrackInfoErrorRunnable implements Runnable {

	final Radio136600 radio;
	final AudioItem item;
	
	Radio136600TrackInfoErrorRunnable(Radio136600 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
