/*
 * Forwards player callbacks to Radio136600: error codes -3 and -1 record the failing url as
 * lastBadHtml, other codes are ignored, and track info is handed to showTrackInfo with the item.
 */
package net.mivorio.dev130378.app158040;

final class Radio136600PlayerListener implements PlaybackListener.PlayerListener {

	final Radio136600 radio;
	final AudioItem item;
	
	Radio136600PlayerListener(Radio136600 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				radio.lastBadHtml = url;
				break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

}
