/*
 * Player callback for one AudioItem: track info is passed to radio.showTrackInfo, and for errors
 * with code -3 or -1 the HTML is kept in lastBadTrackInfoHtml, while other codes are ignored.
 */
package net.mivorio.dev130378.app158040;

final class Radio83831PlayerListener implements PlaybackListener.PlayerListener {
	final Radio83831 radio;
	final AudioItem item;

	Radio83831PlayerListener(Radio83831 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
			case -3: // fall through
			case -1: {
				radio.lastBadTrackInfoHtml = html;
				break;
			}
			default:
				break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
}
