/*
 * Runs when track info cannot be read for an item: it closes dialog 3, clears the pending task and
 * item, and fills the track-info fields with only the item's title and description, leaving the
 * other fields empty. It then shows dialog 2 and logs the event.
 */
package net.mivorio.dev130378.app158040;

	final class Radio83832TrackInfoErrorRunnable implements Runnable {
		final Radio83832 radio;
		final AudioItem item;
		
			Radio83832TrackInfoErrorRunnable (Radio83832 radio, AudioItem item){this.radio = radio; this.item = item; }
			@Override
			public final void run(){
				radio.removeDialog(3);
				radio.pendingTrackTask = null;
				radio.pendingTrackItem = null;
				radio.trackInfoTitle = item.title;
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
				radio.trackInfoShoutcast = "";
				radio.trackInfoDescription = item.description;
				radio.trackInfoScrollY = 0;
				radio.showingTrackInfo = true;
				radio.showDialog(2);
				Analytics.logEvent("Radio", "Show Track Info",
						"Error (AssetFileDescriptor)");
			}
	}
