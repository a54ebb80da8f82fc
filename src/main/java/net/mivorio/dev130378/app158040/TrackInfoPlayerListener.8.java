/*
 * Passes fetched track info with its item on to radio.onGotTrackInfo, and keeps the type string of
 * some errors in radio.lastBadHtml.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoPlayerListener implements TrackInfoFetcher.PlayerListener {

	final Radio71090 radio;
	final AudioItem item;
	
	TrackInfoPlayerListener(Radio71090 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(String type, int what) {
		// Only codes -1 and -3 store the type; every other code is ignored.
		switch (what) {
		case -3:
		case -1:
			radio.lastBadHtml = type;
			break;
		default:
			break;
		}
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.onGotTrackInfo(item, trackInfo);
	}
}
