/*
 * When a track's metadata cannot be read, this fills Radio71090's track info from the item's title
 * and description alone, clears the other fields, shows dialog 2 and logs an analytics event.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio71090 radio;
	final AudioItem item;
	
	TrackInfoErrorRunnable(Radio71090 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		// The headset listener is removed and added again before the dialog opens, as in
		// TrackInfoMetadataCallback.
		radio.removeOnHeadsetStateChangeListener();
		radio.addOnHeadsetStateChangeListener();
		// We can't get info, sorry!
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showTrackInfoDescription();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}			
}
