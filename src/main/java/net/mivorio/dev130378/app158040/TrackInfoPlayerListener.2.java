/*
 * Passes fetched track info to Radio136595.showTrackInfo. For status codes -1 and -3 it stores the
 * accompanying HTML in lastBadHtml; other codes are ignored.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoPlayerListener implements TrackInfoFetcher.PlayerListener {
	final Radio136595 radio;
	final AudioItem item;
	TrackInfoPlayerListener(Radio136595 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onStatus(String html, int i) {
		switch (i)
	    {
		case -1: // fall through
		case -3:
	         radio.lastBadHtml = html;
	         break;
		}
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Radio136595.showTrackInfo(radio, item, trackInfo);
	}
}
